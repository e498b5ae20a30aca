/*
 * Merges shape definitions that appear in exactly the same set of frames into one new DefineShape
 * each, then rebuilds the timeline so that each frame places the merged characters. processStorage
 * runs the phases in a fixed order. It restricts the character map to shapes and groups shapes by
 * frame set. It then assigns new IDs, builds the shapes, and finally replays placement, removal
 * and frame tags through StaticFrameScript. The input storage is held only for the length of one
 * call, and every phase reports its status and progress to the registered listeners.
 */
package org.tellanor.flashapi;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

import org.tellanor.flashapi.shapes.DefineShape;
import org.tellanor.util.IntRangeSet;

public class ShapeGluer implements FlashPreprocessor
{
	private static final boolean DEBUG = false;
	private static final boolean BENCHMARK = false;
	private static final boolean USE_INT_RANGES = true;
	
	/**
	 * The input is held only while processStorage runs and is cleared at its end; resultStorage is
	 * replaced by a fresh empty storage each time a non-null input is set.
	 */
	private TagStorage initialStorage;
	private TagStorage resultStorage;
	/**
	 * Listeners are notified in the order they were added; each phase sends one status message,
	 * then progress counts from 0 up to that phase's maximum.
	 */
	private transient List progressListeners = new ArrayList(1);
	
	public ShapeGluer()
	{
	}

	public ShapeGluer(ProgressListener listener)
	{
		this();
		addProgressListener(listener);
	}

	public void addProgressListener(ProgressListener listener)
	{
		progressListeners.add(listener);
	}

	protected void statusChanged(String status, boolean progressAvailable)
	{
		for (Iterator iter = progressListeners.iterator(); iter.hasNext();)
		{
			ProgressListener item = (ProgressListener) iter.next();
			item.statusChanged(status, progressAvailable);
		}
	}
	
	protected void progressChanged(int position, int maximum)
	{
		for (Iterator iter = progressListeners.iterator(); iter.hasNext();)
		{
			ProgressListener item = (ProgressListener) iter.next();
			item.progressChanged(position, maximum);
		}
	}

	/**
	 * Gives every character in charMap a new ID. A shape takes its group's position in newShapes
	 * plus one, and any other character takes the next free number after all groups.
	 */
	private Map buildCharMapping(Map charMap, List newShapes, Set shapes)
	{
		statusChanged("Shape indexing...", true);
		int progress = 0;
		int maxProgress = charMap.size();
		progressChanged(progress, maxProgress);

		// назначаем новые номера шейпам и группируем неизменные контексты
		Map charMapping = new HashMap();
		// Non-shape IDs start just past the group IDs; with 3 groups, shapes get 1 to 3 and other
		// characters get 4, 5 and so on, in HashMap iteration order.
		int extraID = newShapes.size() + 1;
		for (Iterator iter = charMap.entrySet().iterator(); iter.hasNext();)
		{
			Map.Entry item = (Map.Entry) iter.next();
			Integer value;
			// если контекст не содержит шейпов
			if (!shapes.contains(item.getKey()))
			{
				// просто назначим номер вне зависимости от контекста
				value = new Integer(extraID++);
			} else
			// если контекст содержит шейп
			{
				// находим для него искомый номер в списке "шейпового" контекта
				value = new Integer(newShapes.indexOf(item.getValue()) + 1);
			}
			charMapping.put(item.getKey(), value);
			progress++;
			progressChanged(progress, maxProgress);
		}

		return charMapping;
	}

	/**
	 * Inverts the map from shape ID to frame set into a map from frame set to shape IDs; for
	 * example {10→{1,2}, 11→{1,2}, 12→{3}} becomes {{1,2}→{10,11}, {3}→{12}}.
	 */
	private Map findUniqueSets(Map shapeMap)
	{
		statusChanged("Exploring movie structure...", true);
		int progress = 0;
		int maxProgress = shapeMap.size();
		progressChanged(progress, maxProgress);
		
		// группируем шейпы
		// по совпадающим множествам кадров, в которых присутствуют
		Map uniqueSets = new HashMap();
		for (Iterator iter = shapeMap.entrySet().iterator(); iter.hasNext();)
		{
			Map.Entry entry = (Map.Entry) iter.next();
			Integer shapeID = (Integer) entry.getKey();
			Set frameSet = (Set) entry.getValue();
			Set shapeSet = (Set) uniqueSets.get(frameSet);
			if (shapeSet == null)
			{
				shapeSet = new IntRangeSet();
				uniqueSets.put(frameSet, shapeSet);
			}
			shapeSet.add(shapeID);

			progress++;
			progressChanged(progress, maxProgress);
		}
		
		return uniqueSets;
	}
	
	/**
	 * Adds a definition only while its ID is still in idSet. Removing the ID keeps a second tag
	 * with the same ID out and lets the caller stop once the set is empty.
	 */
	private void combineTag(DefinitionTag container, FlashTag tag, Set idSet, Map charMapping)
	{
		if (tag instanceof DefinitionTag)
		{
			DefinitionTag defTag = (DefinitionTag) tag;
			Integer tagID = new Integer(defTag.getCharacterID());
			if (idSet.contains(tagID))
			{
				container.add(defTag, charMapping);
				idSet.remove(tagID);
			}
		}
	}

	/**
	 * Fills the result with definitions in two passes. Non-shape definitions come first, with
	 * their IDs rewritten, then one merged shape for each group.
	 */
	private void restructureShapes(
			Map charMap,
			Map uniqueSets,
			Map charMapping, 
			List newShapes)
	{
		TagStorage from = getInitialStorage();
		TagStorage result = getResultStorage();

		// скопируем тэги-дефинишены, не являющиеся шейпами, в новый список
		for (Iterator tagItr = from.iterator();
					tagItr.hasNext();)
		{
			FlashTag tag = (FlashTag) tagItr.next();
			if (
				(tag instanceof DefinitionTag) 
				&& (!(tag instanceof DefineShape)))
			{
				((DefinitionTag) tag).mapCharacterID(charMapping);
				resultStorage.addTag(tag);
			}
		}
		
		// соберем шейпы в группы
		statusChanged("Shapes optimization...", true);
		int progress = 0;
		int maxProgress = uniqueSets.size();
		progressChanged(progress, maxProgress);
		
		
		for (Iterator shapeItr = uniqueSets.entrySet().iterator();
							shapeItr.hasNext();)
		{
			Map.Entry item = (Map.Entry) shapeItr.next();
			// The IDs are copied into a new HashSet so that the removals in combineTag leave the
			// entries of uniqueSets intact.
			Set idSet = new HashSet((Set) item.getValue());
			
			DefineShape shape = new DefineShape(3);
			// This ID equals the one buildCharMapping gave each member of the group, because both
			// take the group's index in newShapes plus one.
			shape.setCharacterID(newShapes.indexOf(item.getKey()) + 1);
			// The scan ends as soon as every member of the group has been found, rather than
			// walking the whole storage.
			for (Iterator tagItr = from.iterator(); 
						(!idSet.isEmpty()) && (tagItr.hasNext());)
			{
				FlashTag tag = (FlashTag) tagItr.next();
				combineTag(shape, tag, idSet, charMapping);
			}
			result.addTag(shape);
			
			progress++;
			progressChanged(progress, maxProgress);
		}
	}
	
	private void processTag(FlashTag tag, Map charMapping)
	{
		// ничего не делаем для DefineShape
		if (tag instanceof DefineShape)
			return;
		else
		// заменяем id для PlaceObject
		if (tag instanceof PlaceObject)
		{
			PlaceObject place = (PlaceObject) tag;
			Integer charID = new Integer(place.getCharacterID());
			Integer depth = new Integer(place.getDepth());
			Integer newID = (Integer) charMapping.get(charID);
			// ВНИМАНИЕ!!!
			// данная проверка на вложенность неприменима к вложению не-DefineShape'ов!!!
			if (!resultStorage.getDepthMap().containsValue(newID))
			{
				place.setCharacterID(newID);
				resultStorage.addTag(tag);
			}
		}
		else
		// заменяем id для RemoveObject2
		if (tag instanceof RemoveObject2)
		{
			RemoveObject2 remove = (RemoveObject2) tag;
			Integer depth = new Integer(remove.getDepth());
			// тег для незанятой глубины игнорируем
			if (resultStorage.getDepthMap().containsKey(depth))
			{
				resultStorage.addTag(tag);
			}
		}
		else
		// копируем
		if (!(tag instanceof DefinitionTag))
		{
			resultStorage.addTag(tag);
		}
	}
	
	/**
	 * Renumbers the occupied depths to 1, 2, 3 in ascending order and keeps only the lowest depth
	 * of each character; for example {3→5, 7→2, 9→5} becomes {1→5, 2→2}.
	 */
	private SortedMap reorderDepth(SortedMap depthMap)
	{
		int depth = 1;
		
		SortedMap result = new TreeMap();
		for (Iterator iter = depthMap.entrySet().iterator();
							iter.hasNext();)
		{
			Map.Entry item = (Map.Entry) iter.next();
			if (!result.containsValue(item.getValue()))
			{
				result.put(new Integer(depth++), item.getValue());
			}
		}
		return result;
	}

	/**
	 * Replays the control tags of the input and tracks which merged character sits at each depth.
	 * At every ShowFrame it writes a complete static placement for that frame into the result.
	 */
	private void restructureStorage(Map charMapping)
	{
		// переупорядоченный список depth -> характер
		SortedMap depthMap = new TreeMap();
		// матрица: характер -> матрица размещения
		Map matrixMap = new HashMap();

		Map resultDepthMap = resultStorage.getDepthMap();
				
		statusChanged("Recreating movie...", true);
		int progress = 0;
		int maxProgress = getInitialStorage().getTagCount();
		progressChanged(progress, maxProgress);
		
		// копируем данные
		for (Iterator tagItr = getInitialStorage().iterator();
							tagItr.hasNext();)
		{
			FlashTag tag = (FlashTag) tagItr.next();
			progress++;
			progressChanged(progress, maxProgress);
			// Definitions were already written by restructureShapes, so they are skipped here.
			if (tag instanceof DefinitionTag)
				continue;
			else
			if (tag instanceof PlaceObject)
			{
				PlaceObject place = (PlaceObject) tag;
				Integer charID = new Integer(place.getCharacterID());
				Integer depth = new Integer(place.getDepth());
				// Shapes in the same group all map to one new ID, so several original depths can
				// hold the same character; reorderDepth later collapses them.
				Integer newID = (Integer) charMapping.get(charID);
				// размещаем объект
				depthMap.put(depth, newID);
				// запоминаем матрицу
				matrixMap.put(newID, place.getMatrix());
			}
			else
			if (tag instanceof RemoveObject2)
			{
				RemoveObject2 remove = (RemoveObject2) tag;
				Integer depth = new Integer(remove.getDepth());
				depthMap.remove(depth);
			}
			else
			if (tag instanceof ShowFrame)
			{
				// The script receives the storage, the compacted depths to show, the matrices and
				// the depths to hide before execute is called.
				SortedMap newDepthMap = reorderDepth(depthMap);
				
				// создаем скрипт
				FrameScript script = new StaticFrameScript();
				
				script.setStorage(resultStorage);
				
				// назначаем depthMap
				script.setShowMap(newDepthMap);
				script.setMatrixMap(matrixMap);

				
				// назначаем hideMap
				Map hideMap = new HashMap(resultDepthMap);
				// The hidden depths are those in the result's depth map that the new frame does
				// not show.
				hideMap.keySet().removeAll(newDepthMap.keySet());
				script.setHideMap(hideMap);
				
				script.execute();

				// The frame tag goes after the script's tags so that those placements belong to
				// this frame.
				resultStorage.addTag(tag);
				
				// матрицу не трогаем!!!
			}
			else
			{
				// Any other control tag is copied unchanged, in its original position among the
				// frames.
				resultStorage.addTag(tag);
			}
		}
	}
	
	/* (non-Javadoc)
	 * @see org.tellanor.flashapi.FlashPreprocessor#processStorage(org.tellanor.flashapi.TagStorage)
	 */
	public TagStorage processStorage(TagStorage storage)
	{
		// Setting the input also creates the empty result storage that every later phase writes
		// into.
		setInitialStorage(storage);
		
		// карта характеров, ограниченная шейпами
		Map charMap = new HashMap(getInitialStorage().getCharacterMap());
		charMap.keySet().retainAll(getInitialStorage().getShapeSet());

		// группируем шейпы по наборам кадров, 
		// в которых они присутствуют
		Map uniqueSets = findUniqueSets(charMap);
		// список уникальных наборов; индекс + 1 дает ID нового шейпа
		List newShapes = new ArrayList(uniqueSets.keySet());
		
		// строим мэппинг
		Map charMapping = buildCharMapping(getInitialStorage().getCharacterMap(), newShapes, getInitialStorage().getShapeSet());
		
		// делаем шейпы
		restructureShapes(charMap, uniqueSets, charMapping, newShapes);
		
		// уложим все в storage
		restructureStorage(charMapping);
		
		// очистим результаты
		setInitialStorage(null);
		
		// The result is still available here because setInitialStorage(null) clears only the input
		// and leaves resultStorage as it is.
		return getResultStorage();
	}
	
	private static void printShapeMap(PrintStream out, Map shapeMap)
	{
		out.println("-----");
		for (Iterator iter = shapeMap.entrySet().iterator(); iter.hasNext();)
		{
			Map.Entry item = (Map.Entry) iter.next();
			out.println(item.toString());
		}
		out.println("-----");
	}

	protected TagStorage getInitialStorage()
	{
		return initialStorage;
	}

	/**
	 * A non-null input first cleans and drops any previous result, then gets a new empty result
	 * from createStorage. A null input leaves the result untouched.
	 */
	protected void setInitialStorage(TagStorage initialStorage)
	{
		if ((initialStorage != null) 
			&& (getResultStorage() != null))
		{
			getResultStorage().clean();
			setResultStorage(null);
		}
		this.initialStorage = initialStorage;
		if (initialStorage != null)
			setResultStorage(initialStorage.createStorage());
	}

	protected TagStorage getResultStorage()
	{
		return resultStorage;
	}

	protected void setResultStorage(TagStorage resultStorage)
	{
		this.resultStorage = resultStorage;
	}

}
