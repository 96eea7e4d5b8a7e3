/*
 * Adds two boolean flags, getbbox and nbChildren, both false by default, to the expand attrgraph
 * option.
 */
package com.lanvebex.cv.query.expand.query_param.expand3d;

import com.lanvebex.cv.query.expand.query_param.expand.ExpandAttrgraphOption;

public class Expand3DAttrgraphOption
  extends ExpandAttrgraphOption
{
  public boolean  getbbox = false;
  public boolean  nbChildren = false;
}
