// Stand-in for the platform's hyperlink click listener of a grid or list.
package kd.bos.form.events;

public interface HyperLinkClickListener {
    void hyperLinkClick(HyperLinkClickEvent event);
}
