/*
 * Writes one frame's placements into the storage. It places every entry of the show map with its
 * character's matrix and then removes every depth in the hide map.
 */
package org.tellanor.flashapi;

import java.util.Iterator;
import java.util.Map;

/**
 * Скрипт для создания статических кадров
 */
public class StaticFrameScript extends AbstractFrameScript
{
	public void execute()
	{
		Map resultDepthMap = getStorage().getDepthMap();
		
		for (Iterator iter = getShowMap().entrySet().iterator(); iter.hasNext();)
		{
			Map.Entry item = (Map.Entry) iter.next();
			Integer depth = (Integer) item.getKey();
			Integer charID = (Integer) item.getValue();
			// A depth that is already occupied is removed first, so the new placement replaces
			// whatever was there.
			if (resultDepthMap.containsKey(depth))
			{
				getStorage().addTag(new RemoveObject2(depth));
			}
			
			PlaceObject place = new PlaceObject(charID.intValue(), depth.intValue());
			place.setMatrix((Matrix) getMatrixMap().get(charID));
			getStorage().addTag(place);
		}
		for (Iterator iter = getHideMap().entrySet().iterator(); iter.hasNext();)
		{
			Map.Entry item = (Map.Entry) iter.next();
			Integer depth = (Integer) item.getKey();	
			getStorage().addTag(new RemoveObject2(depth));
		}
	}

}
