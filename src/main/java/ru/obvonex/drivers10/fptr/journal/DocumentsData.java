package ru.obvonex.drivers10.fptr.journal;

import java.util.ArrayList;
import java.util.List;

/**
 * The raw data blobs of the journal's documents, in the order they were added.
 */
public class DocumentsData
{
  private final List<byte[]> documents = new ArrayList<byte[]>();

  public List<byte[]> getDocuments()
  {
    return documents;
  }

  public void add(byte[] data)
  {
    documents.add(data);
  }
}
