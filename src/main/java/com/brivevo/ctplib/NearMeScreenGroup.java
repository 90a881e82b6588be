/*
 * Hosts the near-me screens, reporting NEAR_ME as its ScreenGroup action.
 */
package com.brivevo.ctplib;

import com.brivevo.ctplib.activity.ScreenGroup;
import com.brivevo.ctplib.enums.ActionScreen;

public class NearMeScreenGroup extends ScreenGroup{

    @Override
    public ActionScreen getAction(){
        return ActionScreen.NEAR_ME;
    }
}
