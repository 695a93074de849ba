// Stand-in for Emojicon's Emojicon (com.rockerhieu.emojicon), which no registry serves.
package com.rockerhieu.emojicon.emoji;

/**
 * One emoji, held as the text it inserts.
 */
public class Emojicon {
    private final String emoji;

    private Emojicon(String emoji) {
        this.emoji = emoji;
    }

    public static Emojicon fromCodePoint(int codePoint) {
        return new Emojicon(new String(Character.toChars(codePoint)));
    }

    public String getEmoji() {
        return emoji;
    }
}
