/*
 * Holds the process's one set of modules in the static DM; the constructor builds them, wires the
 * logic and input modules to their buffer types and starts the server, so it must run only once.
 */
package com.gartario.capturix;

import android.app.Activity;
import android.content.Context;

public class DataModule {

    public static DataModule DM;

    public Activity CurActivity;
    public Context context;
    public SockWorks m_SockWorks;
    public LogicWorks m_LogicWorks;
    public ScreenWorks m_ScreenWorks;
    public UserInputWorks m_UserInputWorks;

    DataModule(Context aContext){
        context = aContext;
        m_SockWorks = new SockWorks();
        m_LogicWorks = new LogicWorks(this);
        m_ScreenWorks = new ScreenWorks();
        m_UserInputWorks = new UserInputWorks(this);
        m_SockWorks.Register(BufferDescr.BUFFER_TYPE_LOGIC, m_LogicWorks);
        m_SockWorks.Register(BufferDescr.BUFFER_TYPE_INPUT, m_UserInputWorks);
        m_SockWorks.Start();
    }

}
