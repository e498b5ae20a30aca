/*
 * Returns a new storage of the same type that holds every definition tag first and then every
 * other tag. Each group keeps its original order, and the same tag objects are reused.
 */
package org.tellanor.flashapi;

import java.util.Iterator;

/**
 * Сортировщик тэгов в хранилище
 */
public class StorageSorter implements FlashPreprocessor
{
	private static final boolean BENCHMARK = false;
	
	/* (non-Javadoc)
	 * @see org.tellanor.flashapi.FlashPreprocessor#processStorage(org.tellanor.flashapi.TagStorage)
	 */
	public TagStorage processStorage(TagStorage storage)
	{
		TagStorage result = storage.createStorage();
		
		for (Iterator tagItr = storage.iterator();
			tagItr.hasNext();)
		{
			FlashTag tag = (FlashTag) tagItr.next();
			if (tag instanceof DefinitionTag)
			{
				result.addTag(tag);
			}
		}

		for (Iterator tagItr = storage.iterator();
			tagItr.hasNext();)
		{
			FlashTag tag = (FlashTag) tagItr.next();
			if (!(tag instanceof DefinitionTag))
			{
				result.addTag(tag);
			}
		}
		
		return result;
	}

}
