package com.bririzo.core.edit;

/**
 * A character position inside a text area, as the engine reports it: section (paragraph), line
 * within the section and character within the line. Compared by value.
 */
public class CPDFEditCharPlace {
    public int sectionIndex;
    public int lineIndex;
    public int charIndex;

    public CPDFEditCharPlace(int sectionIndex, int lineIndex, int charIndex) {
        this.sectionIndex = sectionIndex;
        this.lineIndex = lineIndex;
        this.charIndex = charIndex;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof CPDFEditCharPlace)) {
            return false;
        }
        CPDFEditCharPlace other = (CPDFEditCharPlace) o;
        return sectionIndex == other.sectionIndex && lineIndex == other.lineIndex && charIndex == other.charIndex;
    }

    @Override
    public int hashCode() {
        return (sectionIndex * 31 + lineIndex) * 31 + charIndex;
    }
}
