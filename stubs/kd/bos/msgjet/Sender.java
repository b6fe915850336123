// Stand-in for the host platform (not the real platform): plain, records and prints what is asked.
package kd.bos.msgjet;

import java.util.*;
import java.math.*;
import java.io.*;
import java.util.function.*;
import java.util.concurrent.*;

public class Sender {
    /**
     * This only prints the message, while the platform's Sender sends it.
     */
    public void send(String a0, String a1) { kd.host.Host.print("[message] send(" + kd.host.Host.text(a0, a1) + ")"); }
}
