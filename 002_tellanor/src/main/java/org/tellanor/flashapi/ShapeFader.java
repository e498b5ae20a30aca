package org.tellanor.flashapi;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * An <code>FlashPreprocessor</code> implementation that does the
 * fade in/fade out of shapes in each frame.
 */
public class ShapeFader implements FlashPreprocessor {
    /**
     * Because the flag is true, processStorage prints the character map and frame list to
     * System.out on every call.
     */
    private static final boolean DEBUG = true;

    private int smoothness;

    /**
     * Default constructor. Fade smoothness is set to 10.
     */
    public ShapeFader() {
        this(10);
    }

    /**
     * Creates a new <code>ShapeFader</code> instance with the given
     * <code>smoothness</code> value.
     */
    public ShapeFader(int smoothness) {
        this.smoothness = smoothness;
    }

    /**
     * Element i holds the set of character IDs shown in frame i + 1, since frames are numbered
     * from 1. charMap maps each character ID to the set of frame numbers it appears in. A frame
     * number of 0 or above frameCount throws IndexOutOfBoundsException.
     */
    private List buildFrameList(Map charMap, int frameCount) {
        // create the empty list of frames. Each element of the list
        // contains the *set* of characters
        List result = new ArrayList();
        for (int i = 1; i <= frameCount; i++) {
            result.add(new HashSet());
        }

        // iterate over character map and add each character to
        // the corresponding frames
        Iterator charItr = charMap.entrySet().iterator();
        while (charItr.hasNext()) {
            Map.Entry item = (Map.Entry) charItr.next();
            Integer charId = (Integer) item.getKey();
            Set frameSet = (Set) item.getValue();
            Iterator iter = frameSet.iterator();
            while (iter.hasNext()) {
                Integer frameIndex = (Integer) iter.next();
                Set charSet = (Set) result.get(frameIndex.intValue() - 1);
                if (charSet != null) {
                    charSet.add(charId);
                }
            }
        }
        return result;
    }

    /**
     * Called right after a ShowFrame is added to the result. Compares the frame just shown with
     * the next one and adds getSmoothness() extra frames, each ending in a ShowFrame. A smoothness
     * of 0 or less adds nothing, so the divisions below never run with 0.
     */
    private void fadeCharacters(List frameList, TagStorage storage) {
        Integer charId;
        Map depthMap = storage.getDepthMap();
        Iterator iter;
        int depth;

        // Used as the 0-based index of the next frame, so frameIndex - 1 is the frame just shown.
        // It must be at least 1. Nothing is added after the last frame.
        int shownFades = Math.max(getSmoothness(), 0);
        int frameIndex = (storage.getFrameCount() + shownFades) / (shownFades + 1);
        if (frameIndex >= frameList.size()) {
            return;
        }

        // build the set of the characters for fade in
        Set fadeInSet = new HashSet((Collection) frameList.get(frameIndex));
        // Fade in covers characters that are in the next frame but not in the current one.
        fadeInSet.removeAll((Collection) frameList.get(frameIndex - 1));
        // build the set of the characters for fade out
        Set fadeOutSet = new HashSet((Collection) frameList.get(frameIndex - 1));
        // Fade out covers characters that are in the current frame but not in the next one.
        fadeOutSet.removeAll((Collection) frameList.get(frameIndex));

        // now get next available depth
        int nextDepth = 0;
        // Picks the depth just above the highest used one. An empty map gives 1, which is the
        // lowest depth PlaceObject2 accepts.
        iter = depthMap.keySet().iterator();
        while (iter.hasNext()) {
            Integer item = (Integer) iter.next();
            if (item.intValue() > nextDepth) {
                nextDepth = item.intValue();
            }
        }
        nextDepth++;
        Map fadeInDepths = new HashMap();
        // each step of the fade in/fade out effect produces one frame
        for (int i = 0; i < getSmoothness(); i++) {

            // fade in all characters
            iter = fadeInSet.iterator();

            while (iter.hasNext()) {
                charId = (Integer) iter.next();
                // New depths are handed out only on the first step, and later steps look the depth
                // up in fadeInDepths.
                if (i == 0) {
                    depth = nextDepth++;
                    fadeInDepths.put(charId, new Integer(depth));
                } else {
                    depth = ((Integer) fadeInDepths.get(charId)).intValue();
                }

                PlaceObject2 place = new PlaceObject2(depth);

                place.setCharacterID(charId.intValue());
                place.setPlaceFlagHasCharacter(i == 0);
                place.setPlaceFlagMove(i != 0);
                place.setPlaceFlagHasColorTransform(true);
                CXForm colorTransform = new CXForm(true);
                colorTransform.setHasAdd(true);
                // Alpha grows by integer division. With smoothness 10 it runs 25, 51, ... up to
                // 255 on the last step.
                colorTransform.setAddTerms(0, 0, 0, 255 * (i + 1) / getSmoothness());
                place.setCXForm(colorTransform);

                storage.addTag(place);
            }

            // fade out the characters mapped to specified IDs
            iter = depthMap.entrySet().iterator();
            while (iter.hasNext()) {
                Map.Entry item = (Map.Entry) iter.next();
                if (fadeOutSet.contains(item.getValue())) {
                    depth = ((Integer) item.getKey()).intValue();
                    PlaceObject2 place = new PlaceObject2(depth);
                    place.setPlaceFlagMove(true);
                    place.setPlaceFlagHasColorTransform(true);
                    CXForm colorTransform = new CXForm(true);
                    colorTransform.setHasAdd(true);
                    // Alpha shrinks the same way. With smoothness 10 it runs 229, 204, ... down to
                    // 0 on the last step.
                    colorTransform.setAddTerms(0, 0, 0, 255 * (getSmoothness() - 1 - i) / getSmoothness());
                    place.setCXForm(colorTransform);

                    storage.addTag(place);
                }
            }

            storage.addTag(new ShowFrame());
        }
    }

    /**
     * Copies every tag in order into a new storage from createStorage(), inserting fade frames
     * after each ShowFrame. The input storage is read only. The frame list is built from the
     * input's frame count, not the growing result's.
     */
    public TagStorage processStorage(TagStorage storage) {
        TagStorage result = storage.createStorage();
        if (DEBUG) {
            printIterator(System.out, storage.getCharacterMap().entrySet().iterator());
        }

        List frameList = buildFrameList(storage.getCharacterMap(), storage.getFrameCount());
        if (DEBUG) {
            printIterator(System.out, frameList.iterator());
        }
        int frameCount = frameList.size();

        Iterator tagItr = storage.iterator();
        while (tagItr.hasNext()) {
            FlashTag tag = (FlashTag) tagItr.next();
            result.addTag(tag);
            // 1 is the ShowFrame tag code
            if (tag.getTagCode() == 1) {
                fadeCharacters(frameList, result);
            }

        }
        return result;
    }

    private static void printIterator(PrintStream out, Iterator iter) {
        out.println("-----");
        while (iter.hasNext()) {
            Object item = iter.next();
            out.println(item.toString());
        }
        out.println("-----");
    }

    public int getSmoothness() {
        return smoothness;
    }

    public void setSmoothness(int smoothness) {
        this.smoothness = smoothness;
    }
}
