// Stand-in for Baidu push's FrontiaApplication (no package registry serves it): a plain
// Application.
package com.baidu.frontia;

import android.app.Application;

public class FrontiaApplication extends Application {
}
