package tw.com.evvelio.sol;

import javax.swing.JFrame;

public  class WindowsAlerter{
  // Static block
  static {
    // Loaded once when the class is initialized; if the library is absent, UnsatisfiedLinkError is
    // thrown.
    System.loadLibrary("WindowsAlerter");
  }
  // Native method declaration
  public native void alert(JFrame frame);
}
