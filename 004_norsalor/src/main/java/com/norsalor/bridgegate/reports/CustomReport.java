/*
 * Holds a custom report's title, description and url, filling in default text when a field is
 * empty and flagging https urls as secure.
 */
package com.norsalor.bridgegate.reports;

public class CustomReport {

    private String title;
    private String description;
    private String url;
    /**
     * Once set true it stays true, even if the url later changes to a non-https value.
     */
    private boolean isSecure = false;

    public CustomReport() {

    }

    public CustomReport(String _title, String _description, String _url) {
        this.title = _title;
        this.description = _description;
        this.url = _url;
        this.isSecure = this.isSecure();
    }

    public String getTitle() {
        if (this.title == null || this.title.isEmpty()) {
            this.title = "Custom Report";
        }
        return title;
    }

    public String getDescription() {
        if (this.description == null || this.description.isEmpty()) {
            // Getters store their defaults: if getUrl ran first on an empty url, this reads
            // "Custom report from url:Custom Report".
            this.description = "Custom report from url:" + (this.url != null && !this.url.isEmpty() ? this.url : "");
        }
        return description;
    }

    public String getUrl() {
        if (this.url == null || this.url.isEmpty()) {
            this.url = "Custom Report";
        }
        return url;
    }

    public void setTitle(String _title) {
        this.title = _title;
    }

    public void setDescription(String _description) {
        this.description = _description;
    }

    public void setUrl(String _url) {
        this.url = _url;
    }

    public boolean isSecure() {

        if (this.url != null && !this.url.isEmpty() && this.url.toLowerCase().startsWith("https")) {
            this.isSecure = true;
        }

        return isSecure;
    }

}
