/*
 * Gson sets the fields and callers only read them; with no setters, keys missing from the reply
 * leave the strings and lists null and the IDs 0.
 */
package com.dratavel.lib.restapi;

import java.util.List;

/**
 * The reply to a family login (codes 2, 3, 21, 28): the family's details and documents. Filled by
 * Gson, so the fields are the JSON keys.
 */
public class DetailsAndDocs
{
  private String email;
  private List<Doc> docs;
  private long householdId;
  private long studentId;
  private List<String> yearTags;

  public String getEmail()
  {
    return email;
  }

  public List<Doc> getDocs()
  {
    return docs;
  }

  public long getHouseholdId()
  {
    return householdId;
  }

  public long getStudentId()
  {
    return studentId;
  }

  public List<String> getYearTags()
  {
    return yearTags;
  }
}
