/*
 * Turns boolean flags and lists into MessageDao calls, choosing the DAO method from the flag.
 */
package co.jalvanor.notimo.core

class MessageRepository (val messageDao: MessageDao) {

	fun setRead(pkg: String, read:Boolean) {
		if (read) {
			messageDao.markReadByPackage(pkg)
		} else {
			messageDao.markUnreadByPackage(pkg)
		}

	}

	fun setArchive(pkg: String, archive: Boolean) {
		if (archive) {
			messageDao.archiveByPackage(pkg)
		} else {
			messageDao.unarchiveByPackage(pkg)
		}
	}

	fun markAllRead() {
		messageDao.markAllRead()
	}

	/**
	 * Gives the same result as setRead(pkg, true).
	 */
	fun updateAllMessagesOfAppToRead(pkg: String) {
		messageDao.markReadByPackage(pkg)
	}

	fun clearPackage(pkg: String) {
		messageDao.clearPackage(pkg)
	}

	fun deleteByPackageAndTitle(pkg: String, title: String) {
		messageDao.deleteByPackageAndTitle(pkg, title)
	}

	/**
	 * Issues one DELETE per title, not in one transaction. If a call fails partway, the titles
	 * already handled stay deleted.
	 */
	fun deleteByPackageAndTitles(pkg: String, titles: List<String>) {
		titles.forEach { messageDao.deleteByPackageAndTitle(pkg, it) }
	}

	fun deleteByUuids(uuids: List<String>) {
		messageDao.deleteByUuids(uuids)
	}
}
