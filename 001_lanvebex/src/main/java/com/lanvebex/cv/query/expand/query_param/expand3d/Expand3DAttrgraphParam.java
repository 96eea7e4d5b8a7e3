/*
 * Specializes the expand attrgraph parameter for 3D queries by making the inherited option an
 * Expand3DAttrgraphOption and by adding a volume filter query node.
 */
package com.lanvebex.cv.query.expand.query_param.expand3d;

import com.lanvebex.cv.query.expand.cv_query_builder.Node;
import com.lanvebex.cv.query.expand.query_param.expand.ExpandAttrgraphOption;
import com.lanvebex.cv.query.expand.query_param.expand.ExpandAttrgraphParam;

public class Expand3DAttrgraphParam extends ExpandAttrgraphParam {

    public Node volume_filter_query;

// Init

    public Expand3DAttrgraphParam() {
        this("");
    }

    public Expand3DAttrgraphParam(String prefix)
      {
        super(prefix); 
      }

      @Override
      protected ExpandAttrgraphOption initOption()
      {
        return new Expand3DAttrgraphOption();
      }

      public Expand3DAttrgraphOption getOption3D()
      {
        // The assert runs only when assertions are enabled; otherwise a wrong option type fails at
        // the cast.
        assert(option instanceof Expand3DAttrgraphOption);
        return (Expand3DAttrgraphOption)option;
      }
    
}
