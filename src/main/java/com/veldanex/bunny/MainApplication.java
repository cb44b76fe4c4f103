/*
 * Sets up the React Native host and starts the app's libraries. The host lists the JS packages,
 * with BunnyPackage among them, and loads the JS bundle through CodePush. onCreate initializes
 * logging, Intercom, libsodium, Crashlytics and SoLoader in a fixed order. Four integer
 * intent-type constants are grouped under the BunnyIntentType annotation.
 */
package com.veldanex.bunny;

import android.app.Application;
import android.support.annotation.IntDef;

import com.BV.LinearGradient.LinearGradientPackage;
import com.RNTextInputMask.RNTextInputMaskPackage;
import com.airbnb.android.react.lottie.LottiePackage;
import com.airbnb.android.react.maps.MapsPackage;
import com.avishayil.rnrestart.ReactNativeRestartPackage;
import com.brentvatne.react.ReactVideoPackage;
import com.chirag.RNMail.RNMail;
import com.crashlytics.android.Crashlytics;
import com.veldanex.bunny.log.LogManager;
import com.facebook.react.ReactApplication;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;
import com.facebook.react.shell.MainReactPackage;
import com.facebook.soloader.SoLoader;
import com.horcrux.svg.SvgPackage;
import com.masteratul.exceptionhandler.ReactNativeExceptionHandlerPackage;
import com.michaelflisar.lumberjack.L;
import com.microsoft.codepush.react.CodePush;
import com.oblador.vectoricons.VectorIconsPackage;
import com.swmansion.gesturehandler.react.RNGestureHandlerPackage;
import com.swmansion.rnscreens.RNScreensPackage;

import io.fabric.sdk.android.Fabric;
import io.intercom.android.sdk.Intercom;
import io.invertase.firebase.RNFirebasePackage;
import io.invertase.firebase.fabric.crashlytics.RNFirebaseCrashlyticsPackage;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.Arrays;
import java.util.List;

import org.libsodium.jni.NaCl;

/**
 * Main application implementation.
 */
public class MainApplication extends Application implements ReactApplication {

  /**
   * Intent types.
   */
  @IntDef({
          // IntDef lets lint check that any int annotated with BunnyIntentType is one of these
          // four values. SOURCE retention drops the annotation from compiled classes.
          BUNNY_INTENT_TYPE_FACEBOOK_LOGIN,
          BUNNY_INTENT_TYPE_GOOGLE_LOGIN,
          BUNNY_INTENT_TYPE_ENABLE_BLUETOOTH,
          BUNNY_INTENT_TYPE_ENABLE_LOCATION
  })
  @Retention(RetentionPolicy.SOURCE)
  public @interface BunnyIntentType {}

  /**
   * Intent to login with Facebook.
   */
  public static final int BUNNY_INTENT_TYPE_FACEBOOK_LOGIN = 21201;

  /**
   * Intent to login with Google.
   */
  public static final int BUNNY_INTENT_TYPE_GOOGLE_LOGIN = 21202;

  /**
   * Intent to enable Bluetooth.
   */
  public static final int BUNNY_INTENT_TYPE_ENABLE_BLUETOOTH = 21203;

  /**
   * Intent to enable Location.
   */
  public static final int BUNNY_INTENT_TYPE_ENABLE_LOCATION = 21204;

  /**
   * Built once per application instance, and getReactNativeHost always hands back this same host.
   */
  private final ReactNativeHost mReactNativeHost = new ReactNativeHost(this) {
    @Override
    public boolean getUseDeveloperSupport() {
      // With developer support off, the bundle comes from getJSBundleFile instead of a packager
      // server.
      return false;
    }

    @Override
    protected List<ReactPackage> getPackages() {
      // BunnyPackage is the entry that adds the app's own native bridges. The CodePush deployment
      // key is read from a string resource, and the final false turns off CodePush debug mode.
      return Arrays.<ReactPackage>asList(
          new MainReactPackage(),
          new RNTextInputMaskPackage(),
          new RNFirebasePackage(),
          new RNFirebaseCrashlyticsPackage(),
          new RNGestureHandlerPackage(),
          new RNScreensPackage(),
          new MapsPackage(),
          new ReactVideoPackage(),
          new VectorIconsPackage(),
          new RNMail(),
          new BunnyPackage(),
          new LinearGradientPackage(),
          new SvgPackage(),
          new ReactNativeRestartPackage(),
          new ReactNativeExceptionHandlerPackage(),
           new CodePush(MainApplication.this.getApplicationContext().getText(R.string.code_push_deployment_key_production).toString(), MainApplication.this.getApplicationContext(), false),
          new LottiePackage()
      );
    }

    @Override
    protected String getJSMainModuleName() {
      return "index.android";
    }

    @Override
    protected String getJSBundleFile() {
      // CodePush returns the path of the latest installed update, or falls back to the bundle
      // shipped in the app's assets.
      return CodePush.getJSBundleFile();
    }
  };

  @Override
  public ReactNativeHost getReactNativeHost() {
    return mReactNativeHost;
  }

  /**
   * The order matters: LogManager is set up first, so the L.i calls further down go through it.
   */
  @Override
  public void onCreate() {
    super.onCreate();
    LogManager.getInstance().initialize(this);
    Intercom.initialize(this, "YOUR_INTERCOM_API_KEY", "YOUR_INTERCOM_APP_ID");
    // Called only for its side effect of loading libsodium; the returned object is discarded.
    NaCl.sodium();
    Fabric.with(this, new Crashlytics());
    L.i("Bunny starting....");
    // SoLoader must be initialized before React Native loads its native libraries; false disables
    // exopackage loading.
    SoLoader.init(this, /* native exopackage */ false);
    L.i("Bunny started");
  }
}
