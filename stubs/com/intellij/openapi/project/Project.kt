// Stand-in for the host IDE platform: projects, opened from a directory.
package com.intellij.openapi.project

import com.intellij.openapi.util.Key
import com.intellij.util.getApplication
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

class Project(val basePath: String?) {
  private val userData = ConcurrentHashMap<Key<*>, Any>()

  fun <T> putUserData(key: Key<T>, value: T?) {
    if (value == null) userData.remove(key) else userData[key] = value
  }

  @Suppress("UNCHECKED_CAST")
  fun <T> getUserData(key: Key<T>): T? = userData[key] as T?
}

class ProjectManager {
  val defaultProject: Project = Project(null)
  val openProjects = CopyOnWriteArrayList<Project>()

  /** Opens [path] as a project; null when it is not a directory. */
  fun loadAndOpenProject(path: String): Project? {
    val directory = Path.of(path).toAbsolutePath()
    if (!Files.isDirectory(directory)) return null
    println("Project opened: $directory")
    return Project(directory.toString()).also { openProjects.add(it) }
  }

  companion object {
    fun getInstance(): ProjectManager = getApplication().getService(ProjectManager::class.java)
  }
}
