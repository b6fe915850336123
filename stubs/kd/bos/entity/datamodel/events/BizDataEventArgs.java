// Stand-in for the host platform (not the real platform): the arguments of a platform event.
package kd.bos.entity.datamodel.events;

import java.util.*;

public class BizDataEventArgs {
    public BizDataEventArgs() {
    }
}
