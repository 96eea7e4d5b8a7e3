/*
 * Option type for view attrgraph parameters, adding nothing to the wrap options.
 */
package com.lanvebex.cv.query.expand.query_param.view;

import com.lanvebex.cv.query.expand.query_param.wrap.WrapAttrgraphOption;

public class ViewAttrgraphOption extends WrapAttrgraphOption {

}
