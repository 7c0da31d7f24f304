/*
 * Thread counts for a parent group and a child group, which default to 1 and 11.
 */
package xin.alum.aim.config;

import lombok.Data;

/**
 * 线程池配置
 * 
 **/
@Data
public class ThreadPool {

    private int parent = 1;
    private int child = 11;
}
