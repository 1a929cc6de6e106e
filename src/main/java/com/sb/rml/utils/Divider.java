/*
 * A placeholder list row that carries only a time and a type; its id is always 0.
 */
package com.sb.rml.utils;

import com.sb.rml.persistence.RmlBrowseListable;

public class Divider implements RmlBrowseListable {
  public long time;
  public int type;

  @Override
  public int getId() {
    return 0;
  }

  @Override
  public long getTime() {
    return time;
  }
}
