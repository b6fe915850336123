// Stand-in for the host platform (not the real platform): entry rows of a model.
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;

public interface IEntryOperate {
    DynamicObject getEntryRowEntity(String entry, int row);
}
