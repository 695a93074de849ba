/*
 * Plain holder of one sticker's id, name, image path and position, filled through setters without
 * checks; StickerFragment's adapter reads only the path.
 */
package com.cydeno.messagebarlib.stickers;

/**
 * A sticker of a pack as the message bar shows it: path is the local image file.
 */
public class Sticker {

    private int id;
    private String name;
    /**
     * StickerFragment opens this as a File, so a null path makes new File throw
     * NullPointerException there.
     */
    private String path;
    private int position;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }
}
