// Stand-in for the host platform (not the real platform): a list column, here a control known by its field key, so a
// scenario can name it as the source of packageData.
package kd.bos.entity.list.column;

import java.util.*;
import java.math.*;
import java.io.*;
import java.util.function.*;
import java.util.concurrent.*;

public class AbstractColumnDesc extends kd.bos.form.control.Control {
}
