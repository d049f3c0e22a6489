// Stand-in for the Bukkit API (none is served here): a written book's author, title and pages.
package org.bukkit.inventory.meta;

import java.util.ArrayList;
import java.util.List;

public class BookMeta extends ItemMeta {
    private String author;
    private String title;
    private final List<String> pages = new ArrayList<>();

    public String getAuthor() {
        return author;
    }

    public void setAuthor(String name) {
        author = name;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String name) {
        title = name;
    }

    public List<String> getPages() {
        return pages;
    }

    public void addPage(String... text) {
        pages.addAll(List.of(text));
    }
}
