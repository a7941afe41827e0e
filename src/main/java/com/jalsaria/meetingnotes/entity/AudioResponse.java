/*
 * Serializable holder of task data. tasks_info lists TaskInfo entries, each carrying a status, an
 * id and a TaskResult whose result is a list of strings. task_ids holds plain ids beside them.
 */
package com.jalsaria.meetingnotes.entity;

import java.io.Serializable;
import java.util.List;

/**
 * 语音识别任务结果
 */
public class AudioResponse implements Serializable {
    public String task_status;
    public List<TaskInfo> tasks_info;
    public String log_id;
    public String task_id;
    public List<String> task_ids;

    /**
     * Non-static inner class, so each instance needs an enclosing AudioResponse instance.
     */
    public class TaskInfo {
        public String task_status;
        public String task_id;
        public TaskResult task_result;

        public class TaskResult {
            public List<String> result;
        }
    }
}
