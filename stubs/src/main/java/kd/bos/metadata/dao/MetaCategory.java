// Stand-in for the host platform (kd.bos), not the real one.
package kd.bos.metadata.dao;

public enum MetaCategory {
    Form, Entity
}
