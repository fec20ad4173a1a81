// Stand-in for React Native (the host): the type that ReactPackage names.
package com.facebook.react.uimanager;

public abstract class ViewManager {
}
