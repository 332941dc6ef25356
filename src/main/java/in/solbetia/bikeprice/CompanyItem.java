/*
 * Holds one company entry: display name, slug used as the row tag, and image URL.
 */
package in.solbetia.bikeprice;

public class CompanyItem {
    String name;
    String slug;
    String imageUrl;

    public CompanyItem(String name, String slug, String imageUrl) {
        this.name = name;
        this.slug = slug;
        this.imageUrl = imageUrl;
    }
}
