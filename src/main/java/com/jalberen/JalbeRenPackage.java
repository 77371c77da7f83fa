package com.jalberen;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.facebook.react.TurboReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.module.model.ReactModuleInfo;
import com.facebook.react.module.model.ReactModuleInfoProvider;

import java.util.HashMap;
import java.util.Map;

/**
 * Registers the module with React Native. getModule creates the module only for the name
 * "JalbeRen" and returns null for any other name.
 */
public class JalbeRenPackage extends TurboReactPackage {
  /**
   * Must stay equal to JalbeRenModule.NAME, or getModule and the reported module info
   * will not match the name the module gives.
   */
  private static final String JALBEREN = "JalbeRen";
  @Nullable
  @Override
  public NativeModule getModule(@NonNull String name, @NonNull ReactApplicationContext reactContext) {
    if(name.equals(JALBEREN)){
      return new JalbeRenModule(reactContext);
    }else{
      return null;
    }
  }

  @Override
  public ReactModuleInfoProvider getReactModuleInfoProvider() {
    return () -> {
      Map<String, ReactModuleInfo> map = new HashMap<>();
      map.put(JALBEREN, new ReactModuleInfo(
        JALBEREN,
        JALBEREN,
        false,
        false,
        true,
        false,
        false
        )
      );
      return map;
    };
  }
}
