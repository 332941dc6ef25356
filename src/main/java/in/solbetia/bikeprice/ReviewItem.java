/*
 * Holds one review entry: user, title, date and review text, all as strings.
 */
package in.solbetia.bikeprice;

public class ReviewItem {
    String user;
    String title;
    String date;
    String review;

    public ReviewItem(String user, String title, String date, String review) {
        this.user = user;
        this.title = title;
        this.date = date;
        this.review = review;
    }
}
