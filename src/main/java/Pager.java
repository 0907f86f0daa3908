/**
 * The pages of the open dialog, one string a page.
 */
public class Pager {

    public String[] pages;
    public int pageIndex;

    public void reset() {
        this.pageIndex = 0;
    }
}
