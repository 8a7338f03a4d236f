// Stand-in for React Native's ReactActivity (the real runtime can't run on this JVM): hands the
// activity's lifecycle, results, new intents and back presses to its ReactActivityDelegate.
package com.facebook.react;

import android.content.Intent;
import android.os.Bundle;
import androidx.activity.ComponentActivity;
import androidx.annotation.Nullable;

public class ReactActivity extends ComponentActivity {
  private ReactActivityDelegate delegate;

  protected @Nullable String getMainComponentName() {
    return null;
  }

  protected ReactActivityDelegate createReactActivityDelegate() {
    return new ReactActivityDelegate(this, getMainComponentName());
  }

  public ReactActivityDelegate getReactActivityDelegate() {
    if (delegate == null) delegate = createReactActivityDelegate();
    return delegate;
  }

  public @Nullable ReactHost getReactHost() {
    return getApplication() instanceof ReactApplication
        ? ((ReactApplication) getApplication()).getReactHost() : null;
  }

  /**
   * When the application is not a ReactApplication this gives a new empty host, where React Native
   * casts and throws ClassCastException.
   */
  public ReactNativeHost getReactNativeHost() {
    return getApplication() instanceof ReactApplication
        ? ((ReactApplication) getApplication()).getReactNativeHost() : new ReactNativeHost();
  }

  @Override
  protected void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    getReactActivityDelegate().onCreate(savedInstanceState);
  }

  @Override
  protected void onResume() {
    super.onResume();
    getReactActivityDelegate().onResume();
  }

  @Override
  protected void onPause() {
    super.onPause();
    getReactActivityDelegate().onPause();
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    getReactActivityDelegate().onDestroy();
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    getReactActivityDelegate().onActivityResult(requestCode, resultCode, data);
  }

  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    getReactActivityDelegate().onNewIntent(intent);
  }

  /** The back press goes to JS first; when JS does not take it, the default behaviour runs. */
  @Override
  public void onBackPressed() {
    if (!getReactActivityDelegate().onBackPressed()) invokeDefaultOnBackPressed();
  }

  public void invokeDefaultOnBackPressed() {
    super.onBackPressed();
  }
}
