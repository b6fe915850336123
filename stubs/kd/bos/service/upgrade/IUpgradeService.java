// Stand-in for the host platform (not the real platform): plain, records and prints what is asked.
package kd.bos.service.upgrade;

import java.util.*;
import java.math.*;
import java.io.*;
import java.util.function.*;
import java.util.concurrent.*;

public interface IUpgradeService {
    UpgradeResult afterExecuteSqlWithResult(String a0, String a1, String a2, String a3);
}
