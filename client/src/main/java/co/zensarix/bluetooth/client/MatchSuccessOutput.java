/*
 * Holds the images and labels from a successful match, in one of two forms: fixed right-index,
 * left-index and face slots, each an image with a name, or two parallel lists filled through
 * addImage. The constructor chosen decides which form is set up. The three slot constructors give
 * any slot they don't take a null image and an empty name, while the no-argument one creates only
 * the lists.
 */
package co.zensarix.bluetooth.client;

import java.awt.image.BufferedImage;
import java.util.ArrayList;

public class MatchSuccessOutput {
	
	BufferedImage rightIndex;
	BufferedImage leftIndex;
	BufferedImage faceCapture;
	String rightName;
	String leftName;
	String faceName;
	/**
	 * Kept in step with names: the image at index i belongs to the name at index i.
	 */
	ArrayList<BufferedImage> bitmaps;
	ArrayList<String> names;
	
	
	/**
	 * Returns the live list, so a caller's changes show here; it is null unless the object was
	 * built with the no-argument constructor.
	 */
	public ArrayList<BufferedImage> getBitmaps() {
		return bitmaps;
	}


	public ArrayList<String> getNames() {
		return names;
	}


	public MatchSuccessOutput(BufferedImage faceCapture, String faceName) {
		super();
		this.faceCapture = faceCapture;
		this.faceName = faceName;
		
		this.rightName="";
		this.rightIndex = null;
		this.leftIndex = null;
		this.leftName="";
	}

	

	public MatchSuccessOutput(BufferedImage rightIndex, String rightName,
			BufferedImage leftIndex, String leftName) {
		super();
		this.rightIndex = rightIndex;
		this.rightName = rightName;
		this.leftIndex = leftIndex;
		this.leftName = leftName;
		
		this.faceCapture = null;
		this.faceName = "";
	}


	public MatchSuccessOutput(BufferedImage rightIndex, String rightName,
			BufferedImage leftIndex, String leftName,
			BufferedImage faceCapture, String faceName) {
		super();
		this.rightIndex = rightIndex;
		this.rightName = rightName;
		this.leftIndex = leftIndex;
		this.leftName = leftName;
		this.faceCapture = faceCapture;
		this.faceName = faceName;
	}
	
	/**
	 * Leaves every slot field null, including the names, unlike the other constructors, which use
	 * empty strings.
	 */
	public MatchSuccessOutput() {
		this.bitmaps = new ArrayList<BufferedImage>();
		this.names = new ArrayList<String>();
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
	 * Needs the lists made by the no-argument constructor; adding to both in turn keeps the two
	 * lists the same length.
	 */
	public void addImage(BufferedImage bitmap, String name) {
		bitmaps.add(bitmap);
		names.add(name);
	}
}
