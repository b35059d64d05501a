/*
 * Binds the generic CRUD wrapper to DownLoadAudio rows, whose primary key is a String value.
 */
package selsavan.reader.dao;

import com.j256.ormlite.dao.Dao;

import selsavan.reader.entity.DownLoadAudio;

/**
 * 作 用：下载音频信息类；
 */
public class DownLoadAudioDao extends BaseDao<DownLoadAudio, String> {
    public DownLoadAudioDao(Dao<DownLoadAudio, String> dao){
        super(dao);
    }
}
