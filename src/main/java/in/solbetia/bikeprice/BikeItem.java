/*
 * Holds one bike entry: image URL, name, id and price, all as unchecked strings.
 */
package in.solbetia.bikeprice;

public class BikeItem {
    String imageUrl;
    String name;
    String id;
    String price;

    public BikeItem(String imageUrl, String name, String id, String price) {
        this.imageUrl = imageUrl;
        this.name = name;
        this.id = id;
        this.price = price;
    }
}
