package net.garrafen.qube.chat;

/**
 * One banner of the home screens' sliding banner, as the server lists it: SlidingBannerAdapter
 * shows its image and opens its link on a tap.
 */
public class BannerItem {

    private final String seq;
    private final String imageUrl;
    private final String link;
    private final int type;

    public BannerItem(String seq, String imageUrl, String link, int type) {
        this.seq = seq;
        this.imageUrl = imageUrl;
        this.link = link;
        this.type = type;
    }

    /** Server key of the banner, sent back in the view and click logs. */
    public String getSeq() {
        return seq;
    }

    /** URL of the banner image. */
    public String getImageUrl() {
        return imageUrl;
    }

    /** Target of the banner: a URL, or a message for type 4. */
    public String getLink() {
        return link;
    }

    /** What a tap does: 2 opens the link in a browser, 3 in the in-app web view, 4 shows it as a message. */
    public int getType() {
        return type;
    }
}
