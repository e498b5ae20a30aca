package org.tellanor.flashapi;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Интерфейс хранилища тэгов Flash-а
 */
public interface TagStorage
{
	public void addTag(FlashTag tag);
	public int getFrameCount();
	public int getCharacterCount();
	public int getTagCount();
	public void clean();
	/**
	 * ShapeGluer casts each value to a Set and groups characters by equal sets.
	 */
	public Map getCharacterMap();
	public Set getShapeSet();
	/**
	 * Keys are Integer depths.
	 */
	public Map getDepthMap();
	public Iterator iterator();
	/**
	 * Создает пустое хранилище того же типа что и исходное
	 * @return пустое хранилище
	 */
	public TagStorage createStorage();
	/**
	 * Копирует содержимое 
	 * @param from хранилище-источник
	 */
	public void copyFrom(TagStorage from);
}
