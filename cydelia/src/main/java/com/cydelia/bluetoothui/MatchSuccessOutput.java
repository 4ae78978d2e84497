/*
 * Holds the images and labels of a successful match in one of two ways. The first is three fixed
 * slots (right index, left index and face capture), each an image with its name. The second is a
 * growing list of image and name pairs. The constructors choose which fixed slots are filled, and
 * a slot left out holds a null image and an empty name. The list methods need the no-argument
 * constructor, because only it creates the lists.
 */
package com.cydelia.bluetoothui;

import java.awt.image.BufferedImage;
import java.util.ArrayList;

/**
 * Class to store match Success outputs
 */
public class MatchSuccessOutput {
    BufferedImage rightIndex;
    String rightName;
    BufferedImage leftIndex;
    String leftName;
    BufferedImage faceCapture;
    String faceName;

    ArrayList<BufferedImage> bitmaps;
    ArrayList<String> names;

    /**
     * Creates only the two lists and leaves every fixed slot, names included, at null.
     */
    public MatchSuccessOutput() {
        bitmaps = new ArrayList<>();
        names = new ArrayList<>();
    }

    /**
     * Returns the list itself, not a copy, so changes made by the caller show up here; it lines up
     * by index with getNames.
     */
    public ArrayList<BufferedImage> getBitmaps() {
        return bitmaps;
    }

    public ArrayList<String> getNames() {
        return names;
    }

    /**
     * Constructor with face capture details
     * @param faceCapture
     * @param faceName
     */
    public MatchSuccessOutput(BufferedImage faceCapture, String faceName) {
        // For a face-only result the index slots get null images and empty names, and the two
        // lists are not created.
        this.faceCapture = faceCapture;
        this.faceName = faceName;
        this.rightName = "";
        this.rightIndex = null;
        this.leftIndex = null;
        this.leftName = "";
    }

    /**
     * Constructor with right index and left index details
     * @param rightIndex
     * @param rightName
     * @param leftIndex
     * @param leftName
     */
    public  MatchSuccessOutput(BufferedImage rightIndex, String rightName, BufferedImage leftIndex, String leftName) {
        // For an index-only result the face slot gets a null image and an empty name, and the two
        // lists are not created.
        this.rightIndex = rightIndex;
        this.rightName = rightName;
        this.leftIndex = leftIndex;
        this.leftName = leftName;
        this.faceCapture = null;
        this.faceName = "";
    }

    /**
     * Constructor with all inputs
     * @param rightIndex
     * @param rightName
     * @param leftIndex
     * @param leftName
     * @param faceCapture
     * @param faceName
     */
    public  MatchSuccessOutput(BufferedImage rightIndex, String rightName, BufferedImage leftIndex, String leftName,
                               BufferedImage faceCapture, String faceName) {
        this.rightIndex = rightIndex;
        this.rightName = rightName;
        this.leftIndex = leftIndex;
        this.leftName = leftName;
        this.faceCapture = faceCapture;
        this.faceName = faceName;
    }

    public BufferedImage getRightIndex() {
        return rightIndex;
    }

    public void setRightIndex(BufferedImage rightIndex) {
        this.rightIndex = rightIndex;
    }

    public BufferedImage getLeftIndex() {
        return leftIndex;
    }

    public void setLeftIndex(BufferedImage leftIndex) {
        this.leftIndex = leftIndex;
    }

    public BufferedImage getFaceCapture() {
        return faceCapture;
    }

    public void setFaceCapture(BufferedImage faceCapture) {
        this.faceCapture = faceCapture;
    }

    public String getRightName() {
        return rightName;
    }

    public void setRightName(String rightName) {
        this.rightName = rightName;
    }

    public String getLeftName() {
        return leftName;
    }

    public void setLeftName(String leftName) {
        this.leftName = leftName;
    }

    public String getFaceName() {
        return faceName;
    }

    public void setFaceName(String faceName) {
        this.faceName = faceName;
    }

    /**
     * Adds to both lists in one step so the name at each position labels the bitmap at the same
     * position; nulls and duplicates are stored as given.
     */
    public void addImage(BufferedImage bitmap, String name){
        bitmaps.add(bitmap);
        names.add(name);
    }
}
