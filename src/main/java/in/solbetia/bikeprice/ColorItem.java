/*
 * Holds the picture URL and display name that ColorAdapter shows for one colour.
 */
package in.solbetia.bikeprice;

public class ColorItem {


    String imageUrl;
    String name;

    public ColorItem(String imageUrl, String name) {
        this.imageUrl = imageUrl;
        this.name = name;
    }
}
