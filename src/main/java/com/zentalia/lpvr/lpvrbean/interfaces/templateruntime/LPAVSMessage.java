package com.zentalia.lpvr.lpvrbean.interfaces.templateruntime;

/**
 * A message for the app to show, handed to AVSListener.zentaLiaAVSMessageCome.
 */
public abstract class LPAVSMessage {
}
