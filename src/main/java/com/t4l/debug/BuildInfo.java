/*
 * Reads the build date and build number once, when the class is first loaded, from a properties
 * file stored next to this class.
 */
package com.t4l.debug;

import java.io.IOException;
import java.net.URL;
import java.util.Properties;

public class BuildInfo {
  public static String buildDate = null;
  public static String buildNumber = null;

  static {
    Properties props = new Properties();
    URL url = BuildInfo.class.getResource("currentbuild.properties");
    try {
      props.load(url.openStream());
      buildDate = props.get("build.date").toString();
      buildNumber = props.get("build.number").toString();
    } catch (IOException e) {
      e.printStackTrace();
    }
  }
}
