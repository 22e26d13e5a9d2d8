/*
 * Gson fills the fields, and every value is read-only except dateLastView, which can be changed
 * after the reply arrives. Dates stay as the strings the server sent.
 */
package com.dratavel.lib.restapi;

/**
 * One family document or message of a DetailsAndDocs reply. Filled by Gson, so the fields are the
 * JSON keys.
 */
public class Doc
{
  private String docTitle;
  private String docPath;
  private String dateLastView;
  private long docId;
  private long familyId;
  private long studentId;
  private String docDate;
  private String studentName;
  private int docType;

  public String getDocTitle()
  {
    return docTitle;
  }

  public String getDocPath()
  {
    return docPath;
  }

  public String getDateLastView()
  {
    return dateLastView;
  }

  public void setDateLastView( String dateLastView )
  {
    // The only setter, so a view can be recorded on the object without a new reply.
    this.dateLastView = dateLastView;
  }

  public long getDocId()
  {
    return docId;
  }

  public long getFamilyId()
  {
    return familyId;
  }

  public long getStudentId()
  {
    return studentId;
  }

  public String getDocDate()
  {
    return docDate;
  }

  public String getStudentName()
  {
    return studentName;
  }

  /**
   * 1 for a message, else a document.
   */
  public int getDocType()
  {
    // A missing docType key leaves 0, so such an entry counts as a document.
    return docType;
  }
}
