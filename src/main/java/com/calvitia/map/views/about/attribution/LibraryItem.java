package com.calvitia.map.views.about.attribution;

/** One library in the attribution list: its title, author, description, web address and licence. */
public class LibraryItem {
    public String title;
    public String author;
    public String desc;
    public String url;
    public String license;
}
