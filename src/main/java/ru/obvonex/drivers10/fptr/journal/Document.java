package ru.obvonex.drivers10.fptr.journal;

import java.util.ArrayList;
import java.util.List;

/**
 * The printed lines of one or more documents of the journal, with their formatting, in the order
 * they were added.
 */
public class Document
{
  public static class DocumentLine
  {
    public String text;
    public int doubleWidth;
    public int height;
    public int font;
    public int linespacing;
    public int brightness;
    public int number;
    public int shiftNumber;
  }

  private final List<DocumentLine> lines = new ArrayList<DocumentLine>();

  public List<DocumentLine> getLines()
  {
    return lines;
  }

  public void add(DocumentLine line)
  {
    lines.add(line);
  }
}
