/*
 * Three-level tree of pages, lines and words. Each constructor starts its list empty, so callers
 * can add entries without null checks. Only the WordInfo leaves hold text.
 */
package com.jalsaria.meetingnotes.entity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class PicToTextEntity implements Serializable {

    public List<PageInfo> pages;

    public PicToTextEntity() {
        pages = new ArrayList<>();
    }

    /**
     * Inner classes like this one need an enclosing PicToTextEntity instance to be created.
     */
    public class PageInfo {
        public List<LineInfo> lines;

        public PageInfo() {
            lines = new ArrayList<>();
        }
    }

    public class LineInfo {
        public List<WordInfo> words;

        public LineInfo() {
            words = new ArrayList<>();
        }
    }

    public class WordInfo {
        public String content;
    }
}
