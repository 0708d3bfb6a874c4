# ZenmeRex: registers the node's background service (NodeServiceTask.install writes it out as install.ps1 beside
# run.ps1 and runs it elevated with -User DOMAIN\user). The Task Scheduler task \HomeAgent\Node, the one uninstall.ps1
# removes, starts run.ps1 as -User when Windows starts, signed in or not and without the user's password, with no time
# limit and on battery too. A task already there is replaced. The task is started at once, so the service takes the
# node over without a restart of Windows. On a failure it prints why and ends with 1.
param([string]$User)

$ErrorActionPreference = 'Stop'
try {
    # The same call run.ps1 makes when it goes on in a newer copy of itself.
    $run = "-NoProfile -NonInteractive -ExecutionPolicy Bypass -File `"$PSScriptRoot\run.ps1`""
    $action = New-ScheduledTaskAction -Execute 'powershell.exe' -Argument $run
    $trigger = New-ScheduledTaskTrigger -AtStartup
    # S4U: the task runs as the user whether or not anyone is signed in, and no password is stored.
    $principal = New-ScheduledTaskPrincipal -UserId $User -LogonType S4U
    # A zero time limit is none: the supervisor runs for as long as Windows does.
    $settings = New-ScheduledTaskSettingsSet -ExecutionTimeLimit ([TimeSpan]::Zero) -AllowStartIfOnBatteries -DontStopIfGoingOnBatteries
    $task = @{ TaskPath = '\HomeAgent\'; TaskName = 'Node' }
    Register-ScheduledTask @task -Action $action -Trigger $trigger -Principal $principal -Settings $settings -Force | Out-Null
    Start-ScheduledTask @task
} catch {
    Write-Output "the service was not registered: $_"
    exit 1
}
exit 0
