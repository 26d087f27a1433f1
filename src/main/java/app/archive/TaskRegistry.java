/*
 * Keeps a process-wide table of tasks keyed by id, each collecting result messages, and maps
 * numeric error codes to localized text. createTask registers a task, and addMessage and
 * reportError append to it while it is registered. takeTask removes the task and returns it only
 * if it has messages. The static methods that touch the table are synchronized on the class, but a
 * Task is not locked once handed out.
 */
package app.archive;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.SparseArray;

import java.util.ArrayList;

import ru.dornezo.zarchiver.ZApp;

import xx.helldevs.hellarchiver.R;

import app.task.BitFlags;
import app.util2.TextHelper;

public final class TaskRegistry
{
	/**
	 * Created lazily by createTask; until then every lookup returns null or false.
	 */
	public static SparseArray<Task> tasks;

	public static synchronized void createTask(int taskId, boolean multiChoice, String name) {

		if (TaskRegistry.tasks == null) {
			TaskRegistry.tasks = new SparseArray<>();
		}
		// Replaces any task already stored under the same id; multiChoice becomes status bit 1.
		TaskRegistry.tasks.put(taskId,new Task(taskId, (multiChoice ? 1 : 0), name));
	}

	public static synchronized Task takeTask(int taskId) {

		if (TaskRegistry.tasks == null) {
			return null;
		}
		Task t = TaskRegistry.tasks.get(taskId);
		if (t == null) {
			return null;
		}
		// The task is removed even when it is then discarded for having no messages.
		TaskRegistry.tasks.delete(taskId);
		if (t.messages.isEmpty())
		{
			return null;
		}
		// Turns the creation time in seconds into elapsed seconds: a task created at 1000 and
		// taken at 1042 gets startTime 42.
		t.startTime = (((int)(System.currentTimeMillis() / 1000L)) - t.startTime);
		return t;
	}

	/**
	 * Code 0 returns the given name unchanged and unknown codes give null; every code gives null
	 * while no application context is available.
	 */
	public static String getErrorMessage(int code, String name) {
		Context c = ZApp.instance;
		if (c == null) {
			return null;
		}
		switch (code) {
			default:
				return null;
			case 200:
				return c.getString(R.string.MES_ACCESS_DENIED);
			case 1:
				return c.getString(R.string.ERROR_UNKNOWN_FORMAT);
			case 0:
				return name;
			case 8:
				return c.getString(R.string.MES_DONT_SUPPORT_EDIT);
			case 9:
				return c.getString(R.string.ERROR_UNEXPECTED_END);
			case 2:
				return c.getString(R.string.ERROR_WRONG_PASSWORD);
			case 3:
				return c.getString(R.string.ERROR_IS_NOT_ARCHIVE);
			case 5:
				return c.getString(R.string.ERROR_CRC_ERROR);
			case 6:
				return c.getString(R.string.ERROR_DATA_ERROR);
			case 4:
				return c.getString(R.string.ERROR_OUT_OF_MEMORY);
			case 7:
				return c.getString(R.string.ERROR_UNSUPORTED_METOD);
			case 10:
				return c.getString(R.string.ERROR_NOT_ENOUGH_DISK_SPACE);
		}
	}

	public static final class TaskMessage implements Parcelable
	{
		public static final Creator<TaskMessage> CREATOR = new Creator<TaskMessage>()
		{
			@Override
			public TaskRegistry.TaskMessage createFromParcel(Parcel in)
			{
				return new TaskRegistry.TaskMessage(in);
			}

			@Override
			public TaskRegistry.TaskMessage[] newArray(int size)
			{
				return new TaskRegistry.TaskMessage[size];
			}
		};

		public final int code;
		public final String text;

		public TaskMessage(int code, String text) {
			this.code = code;
			this.text = text;
		}

		public TaskMessage(Parcel parcel)
		{
			this.code = parcel.readInt();
			this.text = parcel.readString();
		}

		public TaskMessage() {
			throw null;
		}

		@Override
		public int describeContents()
		{
			return 0;
		}

		@Override
		public void writeToParcel(Parcel parcel, int flags)
		{
			parcel.writeInt(this.code);
			parcel.writeString(this.text);
		}
	}

	/**
	 * Status bit 1 comes from multiChoice and bit 2 marks dropped messages; startTime holds epoch
	 * seconds until takeTask turns it into a duration.
	 */
	public static final class Task implements Parcelable
	{
		public static final Creator<Task> CREATOR = new Creator<Task>()
		{
			@Override
			public TaskRegistry.Task createFromParcel(Parcel in)
			{
				return new TaskRegistry.Task(in);
			}

			@Override
			public TaskRegistry.Task[] newArray(int size)
			{
				return new TaskRegistry.Task[size];
			}
		};

		public final int taskId;
		public final String name;
		public final ArrayList<TaskMessage> messages;
		public int startTime;
		public int status;

		public Task(int taskId, int status, String name) {
			this.taskId = taskId;
			this.name = name;
			this.messages = new ArrayList<>(3);
			this.startTime = (int) (System.currentTimeMillis() / 1000L);
			this.status = status;
		}
		public Task(String name) {
			this(-1,0,name);
		}

		/**
		 * startTime is not part of the parcel, so an unparcelled task has startTime 0; a null list
		 * read back becomes an empty one.
		 */
		public Task(Parcel parcel)
		{
			this.taskId = parcel.readInt();
			this.status = parcel.readInt();
			this.name = parcel.readString();
			ArrayList<TaskMessage> messages = parcel.createTypedArrayList(TaskRegistry.TaskMessage.CREATOR);
			this.messages = (messages == null) ? new ArrayList<TaskMessage>(3) : messages;
		}

		@Override
		public int describeContents()
		{
			return 0;
		}

		@Override
		public void writeToParcel(Parcel parcel, int flags)
		{
			parcel.writeInt(this.taskId);
			parcel.writeInt(this.status);
			parcel.writeString(this.name);
			parcel.writeTypedList(this.messages);
		}

		/**
		 * Appends while the list holds at most 100 entries, so it can grow to 101; after that,
		 * messages are dropped and status bit 2 is set. A message equal in code and text to the
		 * last one is skipped, so repeated identical reports are stored once.
		 */
		public void addMessage(int code, String text) {
			if (this.messages.size() <= 100)
			{
				int sz = this.messages.size();
				if (sz > 0)
				{
					TaskMessage last = this.messages.get(sz - 1);
					if ((last.code == code) && (TextHelper.equalsNullSafe(last.text,text)))
					{
						return;
					}
				}
				this.messages.add(new TaskMessage(code,text));
			}
			else {
				this.status |= 2;
			}
		}
	}

	public static synchronized void reportError(int taskId, boolean cancel) {
		if (TaskRegistry.tasks == null) {
			return;
		}
		Task task = TaskRegistry.tasks.get(taskId);
		if (task == null) {
			return;
		}
		// A default message is added only when the task has recorded nothing yet.
		if (task.messages.isEmpty())
		{
			int mes;
			// Mask 15 tests the low four flag bits for this task id; any of them, or an explicit
			// cancel, selects the cancel message.
			if (BitFlags.hasAnyFlag(BitFlags.taskFlags[taskId],15)|| cancel) {
				mes = R.string.MES_CANCEL_PROCES;
			} else {
				mes = BitFlags.hasAnyFlag(task.status,1) ? R.string.MES_CORRUP_ARCHICHE : R.string.MES_END_WITH_ERROR;
			}
			Context c = ZApp.instance;
			// Without a context, the message text is empty.
			task.addMessage(0, c == null ? "" : c.getResources().getString(mes) );
		}
	}

	/**
	 * Returns false only when no task is registered under the id; it returns true even when
	 * Task.addMessage drops the message as a duplicate or over the cap.
	 */
	public static synchronized boolean addMessage(int taskId, int code, String text) {
		if (TaskRegistry.tasks == null) {
			return false;
		}
		Task task = TaskRegistry.tasks.get(taskId);
		if (task == null) {
			return false;
		}
		task.addMessage(code,text);
		return true;
	}
}
