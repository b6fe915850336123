// Stand-in for the host platform (not the real platform): plain, records and prints what is asked.
package kd.bos.entity.filter;

import java.util.*;
import java.math.*;
import java.io.*;
import java.util.function.*;
import java.util.concurrent.*;

public class CompareTypeDto {
    private final String id;

    public CompareTypeDto() {
        this(null);
    }

    public CompareTypeDto(String id) {
        this.id = id;
    }

    public String getId() { return id; }
}
