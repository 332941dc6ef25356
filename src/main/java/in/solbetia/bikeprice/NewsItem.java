/*
 * Holds one news entry: image URL, title, serial number and description, all as strings.
 */
package in.solbetia.bikeprice;

public class NewsItem {
    String imageUrl;
    String title;
    String srno;
    String desc;

    public NewsItem(String imageUrl, String title, String srno, String desc) {
        this.imageUrl = imageUrl;
        this.title = title;
        this.srno = srno;
        this.desc = desc;
    }
}
