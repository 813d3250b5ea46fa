// Stand-in for the Baidu Frontia (push) SDK's application class, which no registry serves:
// a plain Application, so that SApplication starts as it would with the SDK.
package com.baidu.frontia;

import android.app.Application;

public class FrontiaApplication extends Application {
}
