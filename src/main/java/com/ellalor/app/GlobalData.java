/*
 * Game-wide saved state: the message log and whether the hero died.
 */
package com.ellalor.app;

import java.io.Serializable;
import java.util.ArrayList;

public class GlobalData implements Serializable
{
    ArrayList<String> messages = new ArrayList<String>();
    boolean dead = false;
}
