/*
 * Plain holder of a sticker pack's id, name and icon path, filled through setters without checks.
 */
package com.cydeno.messagebarlib.stickers;

/**
 * A sticker pack tab of the smile bar.
 */
public class StickerPack {

    private int id;
    private String name;
    private String iconPath;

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

    public void setIconPath(String iconPath) {
        this.iconPath = iconPath;
    }
}
