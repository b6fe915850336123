// Stand-in for the host platform (not the real platform): plain, records and prints what is asked.
package kd.bos.msgjet;

import java.util.*;
import java.math.*;
import java.io.*;
import java.util.function.*;
import java.util.concurrent.*;

public class MsgSendFactory {
    public static Sender getSender() { return new Sender(); }
}
