/*
 * Runs a background thread, started by the constructor, that wakes once a second, takes a memory
 * sample when 30 seconds have passed since the last one, keeps the newest ten samples
 * newest-first, and every 30 seconds reports one-minute and five-minute PSS averages, peaks and
 * low-memory flags to the activity.
 */
package com.valvizo.SexyAppFramework;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Debug;

import java.util.ArrayList;
import java.util.Date;

public class MemoryAnalyticCollector extends Thread {

	private final int SLEEP_TIME						= 1000; // one second
	/**
	 * Ten samples at 30-second spacing span five minutes.
	 */
	private final int CAPACITY_FOR_FIVE_MINUTES			= 10;
	private final int COLLECT_TIME						= 1000 * 30;
	private final int SUBMIT_TIME						= 1000 * 30;
	
	private class MemInfo {
		public ActivityManager.MemoryInfo	m_activityManagerMemInfo;
		public Debug.MemoryInfo				m_debugMemInfo;
		
		MemInfo(){
			m_activityManagerMemInfo	= new ActivityManager.MemoryInfo();
			m_debugMemInfo				= new Debug.MemoryInfo();
		}
	};
	
	private final ArrayList<MemInfo> 	m_memCaptures;
	private final SexyAppFrameworkActivity		m_activity;
	private final ActivityManager		m_activityManager;
	private Date 						m_lastSubmitTime;
	private Date						m_lastCollectTime;
	
	public MemoryAnalyticCollector(SexyAppFrameworkActivity activity)
	{
		// hold one more than we show
		m_memCaptures = new ArrayList<MemInfo>(CAPACITY_FOR_FIVE_MINUTES + 1);
		m_activity = activity;
		m_activityManager = (ActivityManager)activity.getSystemService(Context.ACTIVITY_SERVICE);
		m_lastSubmitTime = new Date();
		m_lastCollectTime = new Date();
		// Starting here means run() can begin before the constructor returns, so every field is
		// assigned before this call.
		start();
	}
	
	private void Sleep()
	{
		try 
		{
			Thread.sleep(SLEEP_TIME);
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
			// Thread.sleep clears the interrupted flag when it throws, so setting it again lets
			// the loop in run() see the interrupt and stop.
			interrupt();
		}
	}
	
	private void CaptureMemory()
	{
		Date now = new Date();
		// The collect timer starts at construction, so the first sample is taken about 30 seconds
		// after the thread starts.
		if (now.getTime() - m_lastCollectTime.getTime() < COLLECT_TIME)
			return;
		m_lastCollectTime = now;
		
		MemInfo memInfo = new MemInfo();
		m_activityManager.getMemoryInfo(memInfo.m_activityManagerMemInfo);
		Debug.getMemoryInfo(memInfo.m_debugMemInfo);
		
		// Index 0 is the newest sample, so TrimCapacity drops the oldest ones from the end.
		m_memCaptures.add(0, memInfo);
	}
	
	private void TrimCapacity()
	{
		while(m_memCaptures.size() > CAPACITY_FOR_FIVE_MINUTES)
			m_memCaptures.remove(m_memCaptures.size() - 1);
	}
	
	private long OneMinAvg()
	{
		long avg = 0;
		// 60000 / 30000 = 2, so the one-minute figures use only the two newest samples; this needs
		// at least two entries, which SendAnalytic checks first.
		int iterationLimit = 60000 / COLLECT_TIME; // 60000 milliseconds to a minute / how often memory is collected
		for(int i = 0; i < iterationLimit; i++)
		{
			// getTotalPss reports kilobytes, and multiplying by 1024 gives bytes.
			avg += m_memCaptures.get(i).m_debugMemInfo.getTotalPss() * 1024;
		}
		return avg / iterationLimit;
	}
	
	private long OneMinMax()
	{
		long max = 0;
		int iterationLimit = 60000 / COLLECT_TIME; // 60000 milliseconds to a minute / how often memory is collected
		for(int i = 0; i < iterationLimit; i++)
		{
			long memory = (m_memCaptures.get(i).m_debugMemInfo.getTotalPss() * 1024);
			if (memory > max)
			{
				max = memory;
			}
		}
		return max;
	}
	
	private boolean OneMinLowMem()
	{
		int iterationLimit = 60000 / COLLECT_TIME; // 60000 milliseconds to a minute / how often memory is collected
		for(int i = 0; i < iterationLimit; i++)
		{
			if (m_memCaptures.get(i).m_activityManagerMemInfo.lowMemory)
				return true;
		}
		return false;
	}
	
	
	private long FiveMinAvg()
	{
		long avg = 0;
		for(int i = 0; i < m_memCaptures.size(); i++)
		{
			avg += m_memCaptures.get(i).m_debugMemInfo.getTotalPss() * 1024;
		}
		// The size is at least 2 here, so this never divides by zero.
		return avg / m_memCaptures.size();
	}
	
	private long FiveMinMax()
	{
		long max = 0;
		for(int i = 0; i < m_memCaptures.size(); i++)
		{
			long memory = (m_memCaptures.get(i).m_debugMemInfo.getTotalPss() * 1024);
			if (memory > max)
			{
				max = memory;
			}
		}
		return max;
	}
	
	private boolean FiveMinLowMem()
	{
		for(int i = 0; i < m_memCaptures.size(); i++)
		{
			if (m_memCaptures.get(i).m_activityManagerMemInfo.lowMemory)
				return true;
		}
		return false;
	}
	
	private void SendAnalytic()
	{
		// at least one minute
		if (m_memCaptures.size() < 2) 
			return;
				
		Date now = new Date();
		// With both timers at 30 seconds, the first report comes once the second sample exists,
		// about a minute after start.
		if (now.getTime() - m_lastSubmitTime.getTime() < SUBMIT_TIME)
			return;
		m_lastSubmitTime = now;
		// The threshold and total memory come from the newest sample only.
		final MemInfo memInfo = m_memCaptures.get(0);
		m_activity.SubmitMemoryAnalytics(
				OneMinAvg(), 
				FiveMinAvg(), 
				OneMinMax(), 
				FiveMinMax(),
				OneMinLowMem(),
				FiveMinLowMem(),
				memInfo.m_activityManagerMemInfo.threshold,
				memInfo.m_activityManagerMemInfo.totalMem);
	}
	
	public void run()
	{
		while(!isInterrupted())
		{
			Sleep();
			CaptureMemory();
			TrimCapacity();
			SendAnalytic();
		}
	}
}
