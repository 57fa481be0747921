// Stand-in for one of the Facebook SDK's errors.
package com.a.a;

public class h extends Exception {
}
