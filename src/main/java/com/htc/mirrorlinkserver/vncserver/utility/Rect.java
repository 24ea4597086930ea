package com.htc.mirrorlinkserver.vncserver.utility;

/**
 * widthOffset and heightOffset are the x and y of the top-left corner.
 */
public class Rect {
    public int widthOffset; /**< XPosition */
    public int heightOffset; /**< YPosition */
    public int width; /**< Width of Rect */
    public int height; /**< Height of Rect */
    
    /**
     * Method to instantiate Rect with default values
     */
    public Rect() {
    }

    /**
     * Method to instantiate Rect
     * @param posX XPosition
     * @param posY YPosition
     * @param width Width of Rect
     * @param height Height of Rect
     */
    public Rect(int posX, int posY, int width, int height) {
        this.widthOffset = posX;
        this.heightOffset = posY;
        this.width = width;
        this.height = height;
    }

    /**
     * Method to get Rect object string
     * @return String value
     */
    public String toString() {
        return "Rect(" + widthOffset + ", " + heightOffset + ", " + width
                + ", " + height + ")";
    }

    /**
     * Method to merge two Rect objects
     * @param otherRect Other Rect Object reference
     */
    public void union(Rect otherRect) {
        // The left and top edges move first, so the right and bottom checks measure from the new
        // origin.
        if (widthOffset > otherRect.widthOffset) {
            width += widthOffset - otherRect.widthOffset;
            widthOffset = otherRect.widthOffset;
        }

        if (heightOffset > otherRect.heightOffset) {
            height += heightOffset - otherRect.heightOffset;
            heightOffset = otherRect.heightOffset;
        }

        // Together these steps grow this rect to the bounding box of both. For example (10,10,5,5)
        // union (0,0,4,4) gives (0,0,15,15).
        if (widthOffset + width < otherRect.widthOffset + otherRect.width) {
            width = otherRect.width + (otherRect.widthOffset - widthOffset);
        }

        if (heightOffset + height < otherRect.heightOffset + otherRect.height) {
            height = otherRect.height + (otherRect.heightOffset - heightOffset);
        }
    }
}
