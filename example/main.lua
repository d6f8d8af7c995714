-- The app's script: requires the plugins and prints what their functions return.
local battery = require "plugin.battery"
local brightness = require "plugin.brightness"
local orientation = require "plugin.orientation"
local wifi = require "plugin.wifiManager"

local function show(name, value)
    if type(value) == "table" then
        local parts = {}
        for k, v in pairs(value) do parts[#parts + 1] = tostring(k) .. "=" .. tostring(v) end
        table.sort(parts)
        value = "{" .. table.concat(parts, ", ") .. "}"
    end
    print(name, tostring(value))
end

show("battery.getStatus()", battery.getStatus())
show("brightness.hasPermission()", brightness.hasPermission())
show("brightness.get()", brightness.get())
show("brightness.isAutomaticModeEnabled()", brightness.isAutomaticModeEnabled())
orientation.change(2)
show("orientation.isAutoRotateEnabled()", orientation.isAutoRotateEnabled())
show("wifi.isWifiEnabled()", wifi.isWifiEnabled())
local id = wifi.addNetwork({SSID = "home", preSharedKey = "secret"})
show("wifi.addNetwork()", id)
for i, network in ipairs(wifi.getConfiguredNetworks()) do show("wifi.getConfiguredNetworks()[" .. i .. "]", network) end
show("wifi.getConnectionInfo()", wifi.getConnectionInfo())
show("wifi.getWifiMAC()", wifi.getWifiMAC())
show("wifi.startScan()", wifi.startScan(function(results) show("scan results", #results) end))
