package selsavan.reader.dao;

import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * 抽象Dao类，包含基础的API
 * @param <T>       表对象(entity)
 * @param <K>       表的主键ID的类型，如：Integer等；
 */
public class BaseDao<T, K> {

    /**
     * Every method delegates to this ORMLite Dao, so behaviour on a missing row or a null id is
     * whatever ORMLite does.
     */
    private Dao<T, K> dao;

    public BaseDao(Dao<T, K> dao) {
        this.dao = dao;
    }

    /**
     * 作 用：根据主键ID，查询当前Entity
     * @param id            主键的ID号
     * @return              对应主键ID的Entity；
     * @throws SQLException
     */
    public T getById(K id) throws SQLException {
        // ORMLite returns null when no row has this id.
        return dao.queryForId(id);
    }

    /**
     * 作 用：多条件查询
     * @param fields        多条件(字段名/值)Map集合；如：Map&lt;字段名,值&gt;map=new HashMap&lt;String,Object&gt;();
     * @return              符合查询条件的Entity列表；
     * @throws SQLException
     */
    public List<T> queryByFields(Map<String, Object> fields) throws SQLException {
        // All field/value pairs must match (they are combined with AND). Keys are column names.
        return dao.queryForFieldValues(fields);
    }

    /**
     * 作 用：查询当前表中的所有信息，
     * @return              当前表中的所有数据列表；
     * @throws SQLException
     */
    public List<T> queryAll() throws SQLException {
        return dao.queryForAll();
    }

    /**
     * 作 用：插入一条新的数据
     * @param entity        entity对象(T)
     * @throws SQLException
     */
    public void insert(T entity) throws SQLException {
        dao.create(entity);
    }

    /**
     * 作 用：修改一条数据
     * @param entity        entity对象(T)(对象的主键ID不能为空)；
     * @throws SQLException
     */
    public void update(T entity) throws SQLException {
        dao.update(entity);
    }

    /**
     * 作 用：修改一条数据
     * @param entity        entity对象(T)；
     * @param id            主键ID对象；
     * @throws SQLException
     */
    public void updateById(T entity, K id) throws SQLException {
        // ORMLite's updateId rewrites the stored primary key of entity to id. The other columns
        // are not updated from entity.
        dao.updateId(entity, id);
    }

    /**
     * 作 用：根据主键ID删除数据
     * @param id            主键的ID号；
     * @return              删除掉的数据个数；
     * @throws SQLException
     */
    public int deleteById(K id) throws SQLException {
        return dao.deleteById(id);
    }

    /**
     * 作 用：删除一条数据
     * @param entity        entity对象(T)；
     * @return              删除掉的数据个数；
     * @throws SQLException
     */
    public int delete(T entity) throws SQLException {
        return dao.delete(entity);
    }

    /**
     * 作 用：删除数据集中的所有数据
     * @param datas         数据集(T)；
     * @return              删除掉的数据个数；
     * @throws SQLException
     */
    public int deleteAll(Collection<T> datas) throws SQLException {
        return dao.delete(datas);
    }

    /**
     * 作 用：根据主键ID集合，删除所有ID对应数据；
     * @param ids           主键列表对象(K主键类型)
     * @return              删除掉的数据个数；
     * @throws SQLException
     */
    public int deleteByIds(Collection<K> ids) throws SQLException {
        return dao.deleteIds(ids);
    }

    /**
     * 作 用：根据字段名和字段值删除对应数据
     * @param fields    多条件(字段名/值)Map集合；如：Map&lt;字段名,值&gt;map=new HashMap&lt;String,Object&gt;();
     * @return              删除掉的数据个数；
     * @throws SQLException
     */
    public int deleteByFields(Map<String, Object> fields) throws SQLException {
        // The query and the delete run as two separate statements. Only rows matching every pair
        // at query time are deleted, matched by their ids.
        List<T> exists = queryByFields(fields);
        return dao.delete(exists);
    }

    /**
     * 作 用：根据sql，执行；
     * @param sql           sql语句；
     * @param args          参数值；
     * @return              受影响的条数；
     * @throws SQLException
     */
    public int executeSql(String sql, String... args) throws SQLException {
        // Each arg is bound in order to a ? placeholder in sql. The result is the affected-row
        // count reported by the driver.
        return dao.executeRaw(sql, args);
    }

    /**
     * The sql is run as given, with no bound arguments.
     */
    public int executeSqlNoArgs(String sql) throws SQLException {
    	return dao.executeRawNoArgs(sql);
	}
    /**
     * 作 用：获取当前Dao对象
     * @return              Dao对象
     */
    public Dao<T, K> getDao() {
        return dao;
    }
}
