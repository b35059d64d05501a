package selsavan.reader.dao;

import java.io.Serializable;

/**
 * 可序列化的空类
 */
public class SerialToken implements Serializable {
}
